package eltabex.io.fds.v6.renderers;

public class ExSpecRenderer extends AFDS6Renderer
{
}
