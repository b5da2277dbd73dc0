// Stand-in for the host's custom group listener contract: told when a custom group is modified or deleted.
package com.me.devicemanagement.framework.server.customgroup;

public interface CustomGroupListener {

    void customGroupDeleted(CustomGroupEvent customGroupEvent);

    void customGroupModified(CustomGroupEvent customGroupEvent);
}
