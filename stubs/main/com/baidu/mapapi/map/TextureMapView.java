/*
 * Stand-in for a type of the Baidu map SDK, which no registry serves. The app only declares a field
 * of it and nothing draws a map, so it is empty.
 */
package com.baidu.mapapi.map;

/**
 * Not a view here, unlike the SDK's TextureMapView.
 */
public class TextureMapView {
}
