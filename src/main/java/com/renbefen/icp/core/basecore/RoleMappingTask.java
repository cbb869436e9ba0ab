/*
 * Wraps handler.selectDefaultRole as a Runnable, so the call can run on another thread.
 */
package com.renbefen.icp.core.basecore;

class RoleMappingTask implements Runnable
{
    private final XmppMessageHandler handler;

    RoleMappingTask(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.selectDefaultRole();
    }
}
