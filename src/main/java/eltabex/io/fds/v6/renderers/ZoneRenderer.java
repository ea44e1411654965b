package eltabex.io.fds.v6.renderers;

public class ZoneRenderer extends AFDS6Renderer
{
}
