/*
 * Declares a public class in the utils package that has no fields, constructors or methods.
 */
package com.weltetia.utils;

public class SFPushNotification{
}
