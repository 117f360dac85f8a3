/*
 * Activity-host view contract that reports a send outcome, either success with no data or an error
 * message string.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;

public interface PutInteractionInterface extends ViewContract.ActivityHost {
    void sendSuccess();
    void sendError(String msg);
}
