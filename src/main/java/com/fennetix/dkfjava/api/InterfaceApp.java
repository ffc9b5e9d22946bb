package com.fennetix.dkfjava.api;

/**
 * @Description: API of App
 */

public class InterfaceApp extends DkfBase {
}
