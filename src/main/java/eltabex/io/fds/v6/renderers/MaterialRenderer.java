package eltabex.io.fds.v6.renderers;

public class MaterialRenderer extends AFDS6Renderer
{
}
