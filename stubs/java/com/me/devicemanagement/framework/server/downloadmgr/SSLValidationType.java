// Stand-in for the host's SSL validation option type.
package com.me.devicemanagement.framework.server.downloadmgr;

public enum SSLValidationType {
}
