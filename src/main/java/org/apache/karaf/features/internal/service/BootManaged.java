/*
 * Lets a component record and query whether booting has finished.
 */
package org.apache.karaf.features.internal.service;

public interface BootManaged {

    boolean isBootDone();
    
    void bootDone();

}
