package com.fennetix.dkfjava.api;

/**
 * @Description: API of Vehicle
 */

public class InterfaceVehicle extends DkfBase {
}
