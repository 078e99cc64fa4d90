// Stand-in for the ONE store IAP SDK's ProcessType (com.skplanet.dodo), which no registry serves:
// how a command may run. The code asks only for background commands.
package com.skplanet.dodo;

public enum ProcessType {
    BACKGROUND_ONLY
}
