package eltabex.io.fds.v6.renderers;

public class EvssRenderer extends AFDS6Renderer
{
}
