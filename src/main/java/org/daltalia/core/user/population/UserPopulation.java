package org.daltalia.core.user.population;

import java.util.List;

import org.daltalia.core.user.directory.UserDirectory;

/**
 * A population: users from one or more directories.
 * @param id the population id
 * @param userDirectories the directories holding its users
 */
public record UserPopulation(String id, List<UserDirectory> userDirectories)
{
}
