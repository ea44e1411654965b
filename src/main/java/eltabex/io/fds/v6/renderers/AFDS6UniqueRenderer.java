package eltabex.io.fds.v6.renderers;

public abstract class AFDS6UniqueRenderer extends AFDS6Renderer
{
}
