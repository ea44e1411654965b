package eltabex.io.fds.v6.parsers;

public class FDS6ParsingInfo extends FDSParsingInfo
{
}
