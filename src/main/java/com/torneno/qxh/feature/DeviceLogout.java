/*
 * Declares an empty public class with no fields or methods.
 */
package com.torneno.qxh.feature;

public class DeviceLogout {
}
