package eltabex.io.fds.v6.renderers;

public class CorrRenderer extends AFDS6Renderer
{
}
