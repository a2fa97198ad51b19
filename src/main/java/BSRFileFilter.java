/**
 * Shows folders and rules files.
 */
public class BSRFileFilter extends BSFileFilter
{
	{
	extension=Main.ruleExtension;
	}
}
