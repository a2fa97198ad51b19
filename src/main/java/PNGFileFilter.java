/**
 * Shows folders and PNG pictures.
 */
public class PNGFileFilter extends BSFileFilter
{
	{
	extension=".png";
	}
}
