package eltabex.io.fds.v6.renderers;

public class RampRenderer extends AFDS6Renderer
{
}
