package eltabex.io.fds.v6.renderers;

public class IsofRenderer extends AFDS6Renderer
{
}
