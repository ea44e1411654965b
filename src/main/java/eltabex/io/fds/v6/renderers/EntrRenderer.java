package eltabex.io.fds.v6.renderers;

public class EntrRenderer extends AFDS6Renderer
{
}
