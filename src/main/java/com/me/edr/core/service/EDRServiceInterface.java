/*
 * An empty abstract base that adds nothing to the framework service implementation.
 */
package com.me.edr.core.service;

import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;

public abstract class EDRServiceInterface extends AbstractServiceImpl {
}
