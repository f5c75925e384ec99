package net.ihg.util;

/** The application itself as a component: its name and version. */
public class Application extends Component {

	public Application() {
	}

	public Application(String name, SoftwareVersion version) {
		super(name, version);
	}
}
