package eltabex.io.fds.v6.renderers;

public class ExitRenderer extends AFDS6Renderer
{
}
