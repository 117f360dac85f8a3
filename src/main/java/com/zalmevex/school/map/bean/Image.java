package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * A picture of a department (OrganizationBean.images); kept with it in a Parcel or an Intent.
 */
public class Image implements Serializable {
}
