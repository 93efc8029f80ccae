package org.dorvitor.container;

import java.lang.module.ModuleDescriptor.Version;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.dorvitor.urii.ISpaceWithIdentity;

/**
 * Stand-in for the kernel, the host program, which is not rebuilt here: it holds the spaces
 * registered with it and, in place of issuing a request, logs it.
 */
public class Kernel implements IKernel {
    private final Logger mLogger = Logger.getLogger(Kernel.class.getName());
    private final List<ISpaceWithIdentity> mSpaces = new ArrayList<ISpaceWithIdentity>();

    public void registerSpace(ISpaceWithIdentity aSpace) {
        mSpaces.add(aSpace);
    }

    public ISpaceWithIdentity getSpace(String aIdentifier, String aVersionMin, String aVersionMax) {
        for (ISpaceWithIdentity space : mSpaces) {
            Version version = Version.parse(space.getVersion());
            if (space.getIdentifier().equals(aIdentifier)
                    && version.compareTo(Version.parse(aVersionMin)) >= 0
                    && version.compareTo(Version.parse(aVersionMax)) <= 0) {
                return space;
            }
        }
        return null;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public void issueRequest(String aIdentifier, ISpaceWithIdentity aSpace) {
        mLogger.info("issued " + aIdentifier + " into " + aSpace.getIdentifier() + " " + aSpace.getVersion());
    }
}
