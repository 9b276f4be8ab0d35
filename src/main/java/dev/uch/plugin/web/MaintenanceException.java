package dev.uch.plugin.web;

/** Any mutating request while maintenance mode is active. */
public class MaintenanceException extends RuntimeException {}
