package org.brarimex.foundation3.txml;

public class ElementNames
{
}
