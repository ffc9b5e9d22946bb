package com.fennetix.dkfjava.api;

/**
 * @Description: API of Restful
 */

public class InterfaceRestful extends DkfBase {
}
