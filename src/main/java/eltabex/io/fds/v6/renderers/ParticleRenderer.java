package eltabex.io.fds.v6.renderers;

public class ParticleRenderer extends AFDS6Renderer
{
}
