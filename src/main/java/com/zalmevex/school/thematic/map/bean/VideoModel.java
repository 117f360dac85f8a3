/*
 * Empty class with no fields or methods.
 */
package com.zalmevex.school.thematic.map.bean;

public class VideoModel {
}
