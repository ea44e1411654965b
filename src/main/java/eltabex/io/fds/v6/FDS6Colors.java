package eltabex.io.fds.v6;

public class FDS6Colors
{
}
