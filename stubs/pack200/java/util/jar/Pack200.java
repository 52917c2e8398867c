/*
 * Stand-in for java.util.jar.Pack200, which JDK 14 removed and the IzPack 4.3.5 compiler still
 * calls. build-installer.sh patches it into java.base for the compiler's run only; the packing is
 * handed on to org.glavo:pack200. Only the members the compiler calls are here.
 */
package java.util.jar;

import java.io.IOException;
import java.io.OutputStream;
import java.util.SortedMap;

public abstract class Pack200
{
	private Pack200()
	{
	}

	public interface Packer
	{
		SortedMap<String, String> properties();

		void pack(JarFile in, OutputStream out) throws IOException;
	}

	public static Packer newPacker()
	{
		final org.glavo.pack200.Pack200.Packer packer = org.glavo.pack200.Pack200.newPacker();
		return new Packer()
		{
			public SortedMap<String, String> properties()
			{
				return packer.properties();
			}

			public void pack(JarFile in, OutputStream out) throws IOException
			{
				packer.pack(in, out);
			}
		};
	}
}
