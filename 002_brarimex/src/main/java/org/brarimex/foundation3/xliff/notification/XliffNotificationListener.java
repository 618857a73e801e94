package org.brarimex.foundation3.xliff.notification;

public interface XliffNotificationListener { }
