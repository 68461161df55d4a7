// Stand-in for the IDE that loads this plug-in: it reads the plug-in's descriptor, finds the application
// starter whose command name is the first argument and starts it with all the arguments.
package com.intellij.idea

import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val descriptor = ModernApplicationStarter::class.java.getResourceAsStream("/META-INF/plugin.xml")
    val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getElementsByTagName("appStarter")
    val starters = (0 until nodes.length).map {
        val name = (nodes.item(it) as Element).getAttribute("implementation")
        Class.forName(name).getDeclaredConstructor().newInstance() as ModernApplicationStarter
    }
    val starter = starters.find { it.getCommandName() == args.firstOrNull() }
    if (starter == null) {
        System.err.println("Unknown command '${args.firstOrNull() ?: ""}'; commands: ${starters.joinToString { it.getCommandName() }}")
        exitProcess(1)
    }
    runBlocking { starter.start(args.toList()) }
}
