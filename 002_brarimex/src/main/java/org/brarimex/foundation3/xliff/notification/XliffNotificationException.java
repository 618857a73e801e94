package org.brarimex.foundation3.xliff.notification;

public class XliffNotificationException extends Exception { }
