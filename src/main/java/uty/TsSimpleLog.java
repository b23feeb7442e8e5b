package uty;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * The commons-logging log that Connettore names in DEBUG: a SimpleLog whose lines are appended to
 * the work folder's log file in place of standard error.
 */
public class TsSimpleLog extends SimpleLog 
{
	public TsSimpleLog(String nome) 
	{
		super(nome);
	}

	@Override
	protected void write(StringBuffer buffer) 
	{
		// The file is reopened in append mode for every line, so lines from earlier runs stay.
		try (PrintWriter pw = new PrintWriter(new FileWriter(Environment.getLogFile(), true)))
		{
			pw.println(buffer);
		}
		catch (IOException e)
		{
			// The line goes to standard error instead.
			super.write(buffer);
		}
	}
}
