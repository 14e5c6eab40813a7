/*
 * Stand-in for the controller's system information service.
 */
package com.hp.sdn.adm.system;

import com.hp.sdn.system.SystemInformation;

import java.util.Collection;

public interface SystemInformationService {
    Collection<SystemInformation> getSystems();
}
