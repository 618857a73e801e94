package org.brarimex.tm3.tmimportexport;

public class TmxExporterWriter
{
}
