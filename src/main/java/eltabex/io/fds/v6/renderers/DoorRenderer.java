package eltabex.io.fds.v6.renderers;

public class DoorRenderer extends AFDS6Renderer
{
}
