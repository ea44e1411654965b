package eltabex.io.fds.v6.common;

public class GeomUtil
{
}
