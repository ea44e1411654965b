package eltabex.io.fds.v6.renderers;

public interface IFDS6Renderer
{
}
