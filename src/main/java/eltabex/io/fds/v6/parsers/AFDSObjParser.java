package eltabex.io.fds.v6.parsers;

public abstract class AFDSObjParser extends AFDS6Parser
{
}
