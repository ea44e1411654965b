package eltabex.io.fds.v6.renderers;

public class ProfRenderer extends AFDS6Renderer
{
}
