/*
 * Stand-in for the host platform: only the static logger that the pay bill plug-in writes to.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatcherImpl {
    public static final Log log = LogFactory.getLog(DispatcherImpl.class);
}
