/*
 * Declares only a logger named after the class; it has no methods or instance fields.
 */
package com.nortetix.shared;

import java.util.logging.Logger;

public class MBeanUtils {
    //================================================================================================
    // CLASS VARS
    //================================================================================================

    private static final Logger log = Logger.getLogger(MBeanUtils.class.getName());
}
