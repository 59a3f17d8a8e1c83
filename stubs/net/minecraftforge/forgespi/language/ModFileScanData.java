// Stand-in for Forge's loader, which supplies this class at run time: what a scan of one mod file found.
package net.minecraftforge.forgespi.language;

public class ModFileScanData {}
