package eltabex.io.fds.v6.renderers;

public class TableRenderer extends AFDS6Renderer
{
}
