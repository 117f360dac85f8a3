package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * A picture of an organization (OrganizationBean.images); the list is parcelled and serialized with
 * its bean.
 */
public class Image implements Serializable {
}
