package eltabex.io.fds.v6.renderers;

public class SliceRenderer extends AFDS6Renderer
{
}
