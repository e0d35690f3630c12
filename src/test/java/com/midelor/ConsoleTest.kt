package com.midelor

import com.midelor.start.Console
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens the app through the start's console, as the README's command does. */
@RunWith(RobolectricTestRunner::class)
abstract class ConsoleTest {
  private val output = mutableListOf<String>()
  protected val console = Console { synchronized(output) { output += it } }

  /** Runs the lines and gives what they printed. */
  protected fun run(vararg lines: String): List<String> {
    synchronized(output) { output.clear() }
    lines.forEach(console::run)
    return synchronized(output) { output.toList() }
  }

  @Before
  fun open() = console.open()
}
