package org.dorvitor.urii;

/** Stand-in for the kernel's space interface: a marker. */
public interface ISpace {
}
