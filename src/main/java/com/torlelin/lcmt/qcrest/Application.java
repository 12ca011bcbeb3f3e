/*
 * Standalone manual check of the REST client. It logs in, prints the domain names, enters a domain
 * and prints its projects. It then enters a project and lets the user pick a run from a dialog.
 * Any exception is printed and the program still exits normally.
 */
package com.torlelin.lcmt.qcrest;

import imagestudio.dialogs.RunSelectionDialog;

import java.util.List;

public class Application {
	public static void main(String[] args) {
		try {
		QCRestClient client = new QCRestClient();

		client.login("http://192.168.4.94", 8080, "admin", "admin");
		DomainsContainer domains =
				client
				.getAvailableDomains();
		printDomains(domains);
		client.loginDomain("DEFAULT");
		ProjectsContainer projects =
				client.getAvailableProjects("DEFAULT");
		printProjects(projects);

		client.loginProject("QA_PROJECT_SANDBOX");
		List<Entity> runs =	client.getAvailableRuns();
		RunSelectionDialog form = new RunSelectionDialog(runs, client);
		Entity r = form.selectRun();
		if(r != null) {
		}
		System.out.println("POC has finished");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints each domain name on its own line, in the container's order.
	 */
	public static void printDomains(DomainsContainer domains) {
		for(Domain d: domains.getDomains()) {
			System.out.println(d.getName());
		}
	}

	/**
	 * Prints each project name on its own line, in the container's order.
	 */
	public static void printProjects(ProjectsContainer projects) {
		for(Project p: projects.getProjects()) {
			System.out.println(p.getName());
		}
	}
}
