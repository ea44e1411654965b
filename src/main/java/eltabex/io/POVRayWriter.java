package eltabex.io;

public class POVRayWriter
{
}
