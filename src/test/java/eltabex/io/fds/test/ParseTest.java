package eltabex.io.fds.test;

public class ParseTest extends junit.framework.TestCase
{
}
