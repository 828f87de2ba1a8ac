/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package net.ixrelia.saymon.filesystem.base;

public interface SymlinkResolver {
}
