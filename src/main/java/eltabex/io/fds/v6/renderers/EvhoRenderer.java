package eltabex.io.fds.v6.renderers;

public class EvhoRenderer extends AFDS6Renderer
{
}
