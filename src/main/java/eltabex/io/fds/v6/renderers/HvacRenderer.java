package eltabex.io.fds.v6.renderers;

public class HvacRenderer extends AFDS6Renderer
{
}
