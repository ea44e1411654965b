package eltabex.io;

public class STLReader
{
}
