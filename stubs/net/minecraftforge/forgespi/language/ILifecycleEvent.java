// Stand-in for Forge's loader, which supplies this type at run time.
package net.minecraftforge.forgespi.language;

public interface ILifecycleEvent<R extends ILifecycleEvent<R>> {}
