package eltabex.io.fds.v6.renderers;

public class EvacRenderer extends AFDS6Renderer
{
}
